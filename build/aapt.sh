#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, compiles the app's resources with those of every unpacked AAR into one resource package,
# generates R for the app and for each AAR's package, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
args=() packages=()
for file in "$target"/aar/*.aar; do
  dir=${file%.aar}
  [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && jar xf "$file")
  # Maven puts no AAR on a class path: the classes of each go beside the compiled ones.
  [ -f "$target/classes/.aar-$(basename "$dir")" ] || (mkdir -p "$target/classes" && cd "$target/classes" \
    && jar xf "$dir/classes.jar" && rm -rf META-INF && touch ".aar-$(basename "$dir")")
done
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && args+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$aar/res" ] && packages+=("$pkg")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.veldalix.monst
PROPS
