#!/usr/bin/env bash
# Puts the Android libraries that Maven fetched as AARs to use, as Android's build would: each
# AAR's classes reach the class path (target/classes, or target/test-classes for test libraries),
# and the app's and libraries' resources and the app's assets are linked by aapt into the resource
# apk that Robolectric loads through com/android/tools/test_config.properties. aapt writes the
# libraries' R classes; the app's own R is the one in src/main/java.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r" "$target/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aapt"
resources=(-S src/main/res)
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$target/aar-unpacked/$scope/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$lib" ] && (cd "$classes" && jar xf "$lib")
        done
        if [ "$scope" = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ]; then
                # aapt v1 reads ids only in the long form.
                find "$dir/res" -name '*.xml' -path '*values*' \
                    -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
                resources+=(-S "$dir/res")
            fi
        fi
    done
done
# framework-res.apk (API 29) lacks android:dataExtractionRules, so aapt links a copy without it.
sed 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -I "$framework" -M "$target/aapt/AndroidManifest.xml" \
    "${resources[@]}" -A src/main/assets -F "$target/resources.ap_" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$target/generated-sources/r/com/velribex/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velribex.app
PROPS
