#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR to target/aar/main/<g>.<a>-<v>.aar (main) and target/aar/test/ (test-only).
#  0. each AAR is unzipped beside itself (plexus-archiver, hence unpack-dependencies, knows no .aar);
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test-only),
#     so that kotlinc, javac and surefire see them without any class path configuration;
#  2. aapt (v1, Debian) -> com.obnenor.core.R (--custom-package: the manifest's package is the app's id) and for every AAR package, plus the
#     resources apk that Robolectric's binary resources mode loads;
#  3. target/test-classes/com/android/tools/test_config.properties, which Robolectric reads.
set -euo pipefail

framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$framework" ]; then
  echo "android-resources.sh: needs Debian's aapt, $framework and unzip:" \
       "apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

target=$(realpath "${1:?usage: android-resources.sh TARGET_DIR}")
basedir=$(pwd)
manifest="$basedir/src/main/AndroidManifest.xml"
res="$basedir/src/main/res"

unzip_classes() { # $1 = folder of AARs, $2 = classes folder
  mkdir -p "$2"
  local aar jar
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unzip_classes "$target/aar/main" "$target/classes"
unzip_classes "$target/aar/test" "$target/test-classes"

# aapt v1 predates two forms that newer AARs' merged values use: <id name=".."/> and a format
# repeated on a framework attr (<attr format=".." name="android:.."/>). Rewrite them to the old forms.
find "$target/aar/main" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +

# Resource folders of the AARs and their packages (from each AAR's AndroidManifest.xml).
overlays=(); packages=()
for aar in "$target"/aar/main/*/; do
  if [ -d "$aar/res" ]; then overlays+=(-S "$aar/res"); fi
  # An AAR whose R.txt is empty has no R class to give (saves javac time: each R.java holds every id).
  if [ -f "$aar/R.txt" ] && [ ! -s "$aar/R.txt" ]; then continue; fi
  pkg=$(grep -o '[[:space:]]package="[^"]*"' "$aar/AndroidManifest.xml" | head -n1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

gen="$target/generated-sources/r"
apk="$target/android/resources.ap_"
rm -rf "$gen" && mkdir -p "$gen" "$(dirname "$apk")"
# -S order = precedence (first wins): our res, then the AARs' (alphabetical by group/artifact).
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -I "$framework" \
  -S "$res" "${overlays[@]}" \
  --custom-package com.obnenor.core --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$apk"

props="$target/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$props")"
cat > "$props" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=tile.link.matching.games
EOF
