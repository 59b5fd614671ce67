#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the class path (in target/classes) and makes R with Debian's aapt:
# com.zendelia.visx.sdk.R and each AAR's R, plus the resource package and the config Robolectric reads.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$build/classes gen=$build/generated-sources/r
mkdir -p "$classes" "$gen" "$build/test-classes/com/android/tools"
resdirs=() packages=()
for file in "$build"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -q -o "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$classes" && jar xf "$aar/classes.jar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # Debian's aapt rejects <id name="..."/> in values; the same entry as <item type="id"> is accepted.
    find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    resdirs+=(-S "$aar/res") packages+=("$pkg")
  fi
done
rm -rf "$classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
# The SDK's assets and the OM SDK stand-in's script, in one folder.
rm -rf "$build/assets" && mkdir -p "$build/assets"
for dir in "$root/src/main/assets" "$root/stubs/omsdk/assets"; do
  [ -d "$dir" ] && cp -r "$dir/." "$build/assets/"
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -A "$build/assets" \
  -J "$gen" -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$build/assets
android_custom_package=com.zendelia.visx.sdk
PROPS
