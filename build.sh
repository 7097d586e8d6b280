#!/usr/bin/env bash
# One command from a clean checkout: installs Debian's aapt, android-framework-res, unzip and gcc if missing, then mvn verify.
# Extra arguments go to Maven, e.g.  ./build.sh -o   or   ./build.sh -Dtest=SplashActivityTest
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -x /usr/bin/aapt ] || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null || ! command -v gcc >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res unzip gcc
fi
exec mvn -B verify "$@"
