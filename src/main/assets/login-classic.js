// On /login: fills the form that holds a password field with the saved login, saves what was
// typed when the form is submitted, and adds one control that forgets the saved login.
(function () {
  var bridge = window.__amarBridge;
  if (!bridge || location.pathname.replace(/\/+$/, '') !== '/login') return;
  var password = document.querySelector('form input[type=password]');
  var form = password && password.form;
  if (!form || form.querySelector('.amar-forget')) return;
  var login = form.querySelector('input[type=email], input[type=text], input:not([type])');
  form.classList.add('amar-classic-login');
  bridge.request({ type: 'credentialsGet' }).then(function (reply) {
    if (!reply.ok || !reply.credentials) return;
    if (login) login.value = reply.credentials.login;
    password.value = reply.credentials.password;
  });
  form.addEventListener('submit', function () {
    bridge.request({ type: 'credentialsSave', login: login ? login.value : '', password: password.value });
  });
  var forget = document.createElement('button');
  forget.type = 'button';
  forget.className = 'amar-forget';
  forget.textContent = 'সেভ করা লগইন মুছুন';
  forget.addEventListener('click', function () {
    bridge.request({ type: 'credentialsClear' });
    if (login) login.value = '';
    password.value = '';
  });
  form.appendChild(forget);
})();
