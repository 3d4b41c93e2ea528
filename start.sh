#!/usr/bin/env bash
# Starts the app under Robolectric (its host here): ./start.sh [interview link]
# Prints the activity in front and its texts, and writes target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Dstyle.color=never test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.extraArgs="-Dlink=${1:-}" 2>&1 \
  | sed -e 's/\x1b\[[0-9;]*m//g' | { grep -v '^\[Robolectric\] WARN' || true; }
