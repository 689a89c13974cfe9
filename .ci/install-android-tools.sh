#!/usr/bin/env bash
# Installs the Debian tools the Maven build calls: aapt, Android 10 framework-res.apk and unzip.
# Does nothing when all three are already present.
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if command -v aapt >/dev/null 2>&1 && command -v unzip >/dev/null 2>&1 && [ -f "$FRAMEWORK_RES" ]; then
  exit 0
fi
SUDO=""
if [ "$(id -u)" -ne 0 ]; then SUDO="sudo"; fi
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip >/dev/null
command -v aapt >/dev/null
test -f "$FRAMEWORK_RES"
