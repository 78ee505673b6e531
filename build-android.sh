#!/bin/sh
# Build step run by Maven in generate-sources (see pom.xml): unpacks the support library AARs,
# makes R and target/resources.ap_ with aapt, and prepares what the tests' stand-in servers need
# (a hosts file sending the code's .example hosts to this machine, a self-signed certificate)
# and the stand-in native library of the beacon SDK.
set -e
FRAMEWORK_RES="$1"
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native
RES_ARGS=""
PACKAGES=""
for aar in $T/aar/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes || [ $? = 11 ]
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK_RES" -M src/main/AndroidManifest.xml \
  -S src/main/res $RES_ARGS --extra-packages "$PACKAGES" -J $T/generated-sources/r \
  -F $T/resources.ap_ -A src/main/assets
# The test JVM resolves every host the code names to this machine.
printf '127.0.0.1 %s\n' $(grep -rhoE '[a-zA-Z0-9.-]+\.example' src stubs | sort -u) > $T/hosts
rm -f $T/stub.jks
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=$(grep -rhoE '[a-zA-Z0-9.-]+\.example' src stubs | sort -u | sed 's/^/dns:/' | paste -sd, -),ip:127.0.0.1" \
  -keystore $T/stub.jks -storepass changeit -keypass changeit >/dev/null 2>&1
if [ -d stubs/native ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/native/libvaltenor_sdk.so stubs/native/*.c
fi
