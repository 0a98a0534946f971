#!/bin/bash
# Runs before compiling (pom.xml, generate-resources): puts the classes of the AARs that Maven copied
# to aars/ on the class path, packages src/main/res, the manifest and the assets with Debian's aapt
# into resources.ap_, tells Robolectric where they are (test_config.properties), and fails when
# aapt's R differs from the committed R.java. $1 is the build directory (target).
set -euo pipefail
cd "$(dirname "$0")"
out="${1:-target}"
mkdir -p "$out/classes" "$out/aapt-r" "$out/aars" "$out/test-classes/com/android/tools"
for aar in "$out"/aars/*.aar; do
  jar="${aar%.aar}.jar"
  if unzip -p "$aar" classes.jar > "$jar" 2>/dev/null; then
    unzip -oq "$jar" -d "$out/classes" -x 'META-INF/*'
  fi
done
aapt package -f -m -J "$out/aapt-r" -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
OUT="$out" python3 - <<'PY'
import os
import re, sys

def ints(path):
    found, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m:
            found[kind + '.' + m.group(1)] = int(m.group(2), 0)
    return found

committed = ints('src/main/java/com/calmelin/testing/R.java')
packaged = ints(os.environ['OUT'] + '/aapt-r/com/calmelin/testing/R.java')
wrong = ['%s: aapt %d, R.java %s' % (k, v, committed.get(k)) for k, v in sorted(packaged.items()) if committed.get(k) != v]
if wrong:
    sys.exit('aapt\'s R differs from R.java:\n  ' + '\n  '.join(wrong))
PY
