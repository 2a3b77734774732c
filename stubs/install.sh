#!/bin/sh
# Installs the root shell stand-in (stubs/su) at the path com.mirino.utils.Rooted runs.
set -e
mkdir -p /system/xbin/bstk
cp "$(dirname "$0")/su" /system/xbin/bstk/su
chmod 755 /system/xbin/bstk/su
