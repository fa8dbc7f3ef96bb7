#!/usr/bin/env bash
# Called by Maven in generate-sources, after maven-dependency-plugin copied the AARs to
# target/dependency/{compile,test}. Unpacks each AAR's classes into target/classes (test AARs into
# target/test-classes), links the libraries' resources with Debian's aapt into one resource apk
# with an R class per library package, and writes the test_config.properties Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
root=$(pwd)
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

resources=()
packages=()
for scope in compile test; do
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    for aar in "$t/dependency/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        [ "$scope" = compile ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name="x"/> nor the android:lStar attribute (unknown to
            # Debian's framework-res.apk).
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e 's/ android:lStar="[^"]*"//g' -e 's|<attr name="android:lStar"[^>]*/>||g' {} +
            resources+=(-S "$dir/res")
        fi
    done
done

[ -d src/main/res ] && resources=(-S src/main/res "${resources[@]}")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
    -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.velravo.wms.tsd
PROPS
