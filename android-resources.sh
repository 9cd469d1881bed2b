#!/usr/bin/env bash
# Build step (Maven generate-sources): unpacks the two aars, puts stickylistheaders' classes on the
# compile path, lets aapt generate R and the resource package, and writes Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")"
target=target
for aar in stickylistheaders monitor; do
    rm -rf "$target/aar/$aar" && mkdir -p "$target/aar/$aar"
    (cd "$target/aar/$aar" && jar xf "../$aar.aar")
done
mkdir -p "$target/classes" "$target/generated-sources/r"
(cd "$target/classes" && jar xf ../aar/stickylistheaders/classes.jar)
aapt package -f -m --auto-add-overlay --extra-packages se.emilsjolander.stickylistheaders \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$target/aar/stickylistheaders/res" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
