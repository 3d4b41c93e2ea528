#!/usr/bin/env bash
# Copy an AAR's res/ folder and rewrite the aapt2-only constructs that aapt v1 (Debian's, Android 10) rejects.
# usage: fix-aar-res.sh SRC_RES_DIR DEST_RES_DIR
set -euo pipefail
src=$1; dst=$2
rm -rf "$dst"; mkdir -p "$dst"; cp -R "$src"/. "$dst"/
# 1) drop configurations for API >= 30: they reference framework resources (android:lStar, @android:color/system_*)
#    that the API-29 framework-res.apk does not have
find "$dst" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
values=$(find "$dst" -path '*/values*/*.xml' -type f)
other=$(find "$dst" -name '*.xml' -type f ! -path '*/values*/*')
if [ -n "$values" ]; then
  # shellcheck disable=SC2086
  sed -i -E \
    `# 2) <id name="x"/> (aapt2 only) -> <item type="id" name="x"/>` \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    `# 3) android:lStar (API 31) is unknown to the API-29 framework (R field aliased after aapt, see android-res.sh)` \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
    `# 4) framework attr re-declared with a format inside a declare-styleable: aapt v1 says "already defined"` \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    `# 5) <dimen>30%</dimen>: aapt v1 rejects fractions in <dimen>` \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    $values
fi
# 6) "@id/x" used before "@+id/x" in the same layout: aapt v1 needs "@+id/x"
# shellcheck disable=SC2086
[ -z "$other" ] || sed -i -E 's#"@id/#"@+id/#g' $other
# 7) <macro name="m">value</macro> (aapt2 only): substitute @macro/m by its value everywhere, then drop the definitions
if [ -n "$values" ]; then
  # shellcheck disable=SC2086
  macros=$(grep -hoE '<macro name="[^"]+">[^<]*</macro>' $values || true)
  if [ -n "$macros" ]; then
    script=$(printf '%s\n' "$macros" | sed -E 's%<macro name="([^"]+)">([^<#]*)</macro>%s#@macro/\1\\b#\2#g%')
    users=$(grep -rlE '@macro/' "$dst" || true)
    # shellcheck disable=SC2086
    [ -z "$users" ] || sed -i -E "$script" $users
    # shellcheck disable=SC2086
    sed -i -E '/<macro name="[^"]+">[^<]*<\/macro>/d' $values
  fi
fi
