#!/usr/bin/env bash
# Puts the classes of every AAR on the class path (target/classes) and links the app's and the AARs'
# resources with Debian's aapt, which writes one R class per package and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p "$out/classes" "$out/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for file in "$out"/aars/*.aar; do
  aar="$out/aar-unpacked/$(basename "$file" .aar)"
  if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then rm -rf "$aar"; mkdir -p "$aar"; unzip -qo "$file" -d "$aar"; fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt 1 wants <item type="id" name="x"/> where newer tools write <id name="x"/>,
    # no format on the framework's own attributes, and none newer than Debian's framework-res
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[^>]*>[^<]*</id>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g; /<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
packages+=(com.melvero.permission_location)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
# core's ColorStateListInflaterCompat reads android:lStar, which Debian's framework-res lacks:
# give it the index of the library's own lStar attribute.
grep -rl 'public static final int ColorStateListItem_lStar' "$out/generated-sources/r" | xargs -r sed -i -E \
  's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#'
