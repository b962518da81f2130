# Unpacks the support AARs copied by Maven and links the app's resources with theirs (R classes, target/res.apk).
set -e
cd "$(dirname "$0")"
S="" PKGS=""
for a in target/aars/*.aar; do
  d=${a%.aar}
  mkdir -p "$d" && (cd "$d" && jar xf "../${a##*/}")
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  S="$S -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
mkdir -p target/generated-sources/r src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/res.apk
