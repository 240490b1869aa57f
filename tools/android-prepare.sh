#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path (target/classes) and runs Debian's aapt over the
# app's resources and theirs, writing R.java for com.evvador and each library package,
# the resource package Robolectric loads, and Robolectric's test_config.properties.
# Usage: tools/android-prepare.sh [build directory, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
build=${1:-target}
case "$build" in /*) ;; *) build="$root/$build" ;; esac
aars="$build/aars"; unpacked="$build/aar"; gen="$build/generated-sources/r"
mkdir -p "$unpacked" "$build/classes" "$gen" "$build/test-classes/com/android/tools"
if ! ls "$aars"/*.aar >/dev/null 2>&1; then  # run outside Maven: copy the AARs as the pom does
  mvn -q -B -o dependency:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId=true \
    -DoutputDirectory="$aars" -Dbuild.dir="$build" >/dev/null
fi
res_args=(); pkgs=(com.tactilpad)
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir="$unpacked/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$build/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
# merged assets, as the Android build merges them: each library's, then the app's
rm -rf "$build/assets"; mkdir -p "$build/assets"
for dir in "$unpacked"/*/assets; do [ -d "$dir" ] && cp -r "$dir"/. "$build/assets"/; done
[ -d src/main/assets ] && cp -r src/main/assets/. "$build/assets"/
assets=(-A "$build/assets")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$build/resources.ap_" --extra-packages "$extra"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$build/assets
android_custom_package=com.evvador
PROPS
