#!/usr/bin/env bash
# Packages src/main/res and the manifest with aapt2 into target/resources.ap_, keeping the ids
# that src/main/java/com/zentatia/vpai/R.java gives (the R the code compiles against).
# Usage: package-res.sh FRAMEWORK_RES_APK   (run from the project root)
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p target
# One stable id a line, from R.java: "com.zentatia.vpai:TYPE/NAME = 0x7f......" (styleable left out).
awk '
  /public static final class [a-z]+ *\{/ { match($0, /class [a-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
  type != "styleable" && /public static final int [A-Za-z0-9_]+ *= *0x/ {
    line = $0; sub(/.*int +/, "", line); sub(/;.*/, "", line); gsub(/ /, "", line)
    split(line, kv, "=")
    name = kv[1]
    if (type == "style") gsub(/_/, ".", name)   # a style "A.B" stands in R as A_B
    print "com.zentatia.vpai:" type "/" name " = " kv[2]
  }' src/main/java/com/zentatia/vpai/R.java > target/stable-ids.txt
rm -f target/res.zip
aapt2 compile --dir src/main/res -o target/res.zip
aapt2 link -o target/resources.ap_ -I "$framework" --manifest src/main/AndroidManifest.xml \
  --stable-ids target/stable-ids.txt target/res.zip
