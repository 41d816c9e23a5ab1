#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after copy-dependencies has put the AARs in target/aars/main
# and target/aars/test: unpacks them, puts their classes where javac and surefire look, links all
# resources with aapt into target/resources.ap_ (with an R class per library package) and points
# Robolectric at the manifest and that resource apk.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 rejects <id name="..."/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$gen" -F "$target/resources.ap_"
# The app's own R class is the checked-in one.
rm -f "$gen/com/bridenex/construction/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bridenex.construction
PROPERTIES
