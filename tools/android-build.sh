#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, initialize phase), after maven-dependency-plugin copied the AARs
# into target/aars/{main,test}: puts the AARs' classes on the class paths, makes R and the resource
# APK with Debian's aapt, and writes the test config that Robolectric's binary resource mode reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

unpack() { # AAR, class dir
  unzip -q -o -d "$t/aar-tmp" "$1" classes.jar 2>/dev/null || return 0
  unzip -q -o -d "$2" "$t/aar-tmp/classes.jar"
  rm -rf "$t/aar-tmp"
}

res_args=() packages=()
for aar in "$t"/aars/main/*.aar; do
  unpack "$aar" "$t/classes"
  # Only AARs whose code reads its own R get their resources and an R of their package.
  [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ] || continue
  dir=$t/aar-res/$(basename "$aar" .aar)
  unzip -q -o -d "$dir" "$aar" 'res/*' AndroidManifest.xml
  # aapt v1 rejects <id name="x"/>, and the API-29 framework has no android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$t"/aars/test/*.aar; do
  [ -e "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# The API-29 framework does not know the microphone foreground service type (API 30).
sed 's# android:foregroundServiceType="microphone"##' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.apk"
# androidx.core reads this styleable index; with the attribute gone it points at the app's lStar.
core_r=$t/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar "$core_r" ||
  sed -i -E 's#(public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \3;#' "$core_r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$t/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.apk
android_custom_package=ar.dormevia.meet
EOF
