#!/usr/bin/env bash
# Android resource step for a plain Maven build (no Android Gradle plugin), run by maven-antrun in generate-sources.
#   1. unpack every AAR that maven-dependency-plugin copied to target/aars/{main,all} into target/aar/{main,test}/<file>
#      (Ant then explodes their classes.jar + libs/*.jar into target/classes resp. target/test-classes)
#   2. copy each AAR's res/ and rewrite the aapt2-only constructs aapt v1 rejects (fix-aar-res.sh)
#   3. one aapt v1 run over app res + all AAR res  ->  R.java for the app and for every AAR package, resources.ap_
#   4. write com/android/tools/test_config.properties for Robolectric's binary resource mode
# usage: android-res.sh TARGET_DIR MAIN_DIR AAPT FRAMEWORK_RES_APK
set -euo pipefail
T=$(cd "$1" && pwd); MAIN=$(cd "$2" && pwd); AAPT=$3; FW=$4
HERE=$(cd "$(dirname "$0")" && pwd)
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # unpack ZIP DIR  (unzip if present, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$T/aar" "$T/android" "$T/generated-sources/r" "$T/generated-test-resources/robolectric"
mkdir -p "$T/aar/main" "$T/aar/test" "$T/android" "$T/generated-sources/r" "$T/generated-test-resources/robolectric/com/android/tools"

# 1. unpack: compile/runtime AARs -> aar/main, test-only AARs -> aar/test
for a in "$T"/aars/all/*.aar; do
  n=$(basename "$a" .aar)
  if [ -f "$T/aars/main/$n.aar" ]; then unpack "$a" "$T/aar/main/$n"; else unpack "$a" "$T/aar/test/$n"; fi
done

# 2./3. resource dirs (app first: the first -S wins on duplicates) and library packages
S=(-S "$MAIN/res"); PKGS=()
for d in "$T"/aar/main/*/; do
  d=${d%/}
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$HERE/fix-aar-res.sh" "$d/res" "$d/res-aapt1"
    S+=(-S "$d/res-aapt1")
  fi
  # an R class for every library that has resources of its own or through its dependencies
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" "${S[@]}" "${ASSETS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  --output-text-symbols "$T/android" \
  -F "$T/android/resources.ap_"
{ set +x; } 2>/dev/null

# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar; android:lStar (API 31) had to be dropped for the
# API-29 framework, so alias the field to the app-namespace lStar index (same behaviour for app:lStar values)
{ grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" || true; } | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" || \
    sed -i -E 's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$f"
done

# aapt v1 writes every R.java with javadoc (~2.2 MB each): drop the comments, javac is ~35% faster on them
# (first expression: one-line /** */ comments, so that the range never starts on a line that also ends it)
find "$T/generated-sources/r" -name R.java -exec sed -i -e '/^[[:space:]]*\/\*\*.*\*\//d' -e '/^[[:space:]]*\/\*\*/,/\*\//d' {} +

# 4. Robolectric build-system API file (keys read by org.robolectric.internal.DefaultManifestFactory)
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
PROPS
# library R symbols that did not survive the aapt v1 rewrite (resources only in dropped -v30+ folders, android:lStar):
# library code that reads one of these fields would fail with NoSuchFieldError -- review the list when versions change
awk '{print $2" "$3}' "$T/android/R.txt" | sort -u > "$T/android/symbols.txt"
for d in "$T"/aar/main/*/; do [ ! -s "$d/R.txt" ] || awk '{print $2" "$3}' "$d/R.txt"; done | sort -u \
  | comm -23 - "$T/android/symbols.txt" > "$T/android/missing-symbols.txt"
echo "android-res: $(ls "$T"/aar/main | wc -l) main AARs, $(ls "$T"/aar/test | wc -l) test AARs," \
  "$(find "$T/generated-sources/r" -name R.java | wc -l) R.java, $(wc -l < "$T/android/missing-symbols.txt")" \
  "library R symbols not generated (target/android/missing-symbols.txt)"
