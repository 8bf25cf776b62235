#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): jetifies the support-library AARs, unpacks every
# AAR's classes into target/classes, links src/main/res with the AARs' res through Debian's aapt
# (which writes R for the app and each AAR package), and tells Robolectric where the result is.
# Arguments: the jetifier class path, the framework-res.apk to link against.
set -euo pipefail
JETIFIER_CP=$1
FRAMEWORK=$2
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-jetified" "$T/generated-sources/r" "$T/classes/com/android/tools"

res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    com.github.amlcurran.showcaseview.*|me.zhanghai.android.patternlock.*|com.bignerdranch.android.*|com.nononsenseapps.*)
      out="$T/aar-jetified/$name.aar"
      [ -f "$out" ] && [ "$out" -nt "$aar" ] || java -cp "$JETIFIER_CP" build/Jetify.java "$aar" "$out" >/dev/null
      aar=$out ;;
  esac
  dir="$T/aar-x/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Newer AARs are written for aapt2: aapt takes ids only as <item type="id">, and core 1.9.0
    # declares android:lStar, which the API 29 framework lacks.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"

cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.jalrenia.amobile
PROPS
