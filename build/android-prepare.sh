#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes (Maven
# puts no AAR on a class path; the output folder is on every class path) and runs aapt over the app's and the libraries' resources:
# R sources in target/generated-sources/r, compiled resources in target/resources.ap_ (Robolectric).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/classes" "$t/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
  for lib in "$dir"/libs/*.jar; do [ -e "$lib" ] && unzip -qo "$lib" -d "$t/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # recyclerview's R is in src/main/java/androidx/recyclerview: aapt writes none for it
    [ "$package" != androidx.recyclerview ] && packages+=("$package")
  fi
done
for jar in "$t"/aar/*.jar; do unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# com/mirino/filemanager/Manifest.java is the project's own: aapt's copy is dropped
rm -f "$t/generated-sources/r/com/mirino/filemanager/Manifest.java"
