#!/usr/bin/env bash
# Links the app's resources with the libraries' (the AARs that maven-dependency-plugin copied to
# TARGET/aars) through Debian's aapt, the way the Android build's resource step would:
# - unpacks each AAR and puts its classes on the class path (TARGET/classes);
# - writes the apk that Robolectric reads (TARGET/app-res.apk) and the libraries' R classes
#   (TARGET/generated-sources/r); the app's own R.java is the committed one, so aapt's copy is dropped.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
gen=$target/generated-sources/r
rm -rf "$aar" "$gen"
mkdir -p "$aar" "$gen" "$target/classes"

extra=()
res=(-S "$root/src/main/res")
for f in "$target"/aars/*.aar; do
  d=$aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$target/classes"
  done
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # its R is committed with the ids the app pins
  [ "$pkg" = androidx.lifecycle.viewmodel.savedstate ] || extra+=("$pkg")
  [ -d "$d/res" ] || continue
  # what aapt 10 cannot read of the newer resource format
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$gen" -F "$target/app-res.apk"
rm "$gen/jp/ne/solsario/carpsp/rcccarpsp/R.java"
