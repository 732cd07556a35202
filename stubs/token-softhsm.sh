#!/usr/bin/env bash
# Stand-in for the signing device (identity card or token): a SoftHSM2 token, a real PKCS#11
# library, holding an RSA key and a self-signed certificate made with keytool through SunPKCS11.
# Use: bash stubs/token-softhsm.sh [folder, default target/softhsm]; PIN 1234.
# The program finds it when SOFTHSM2_CONF points at <folder>/softhsm2.conf and a group's driver
# (configuration screen) points at libsofthsm2.so.
set -euo pipefail
dir=${1:-target/softhsm}
pin=1234
rm -rf "$dir"
mkdir -p "$dir/tokens"
dir=$(cd "$dir" && pwd)
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label firma --pin "$pin" --so-pin 12345678 > /dev/null
lib=$(ls /usr/lib/*/softhsm/libsofthsm2.so /usr/lib/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
printf 'name = softhsm\nlibrary = %s\n' "$lib" > "$dir/pkcs11.cfg"
keytool -genkeypair -keystore NONE -storetype PKCS11 -addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" \
    -storepass "$pin" -alias firmante -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=Firmante de Prueba, SERIALNUMBER=12345678, C=UY"
echo "Token listo: SOFTHSM2_CONF=$SOFTHSM2_CONF, driver $lib, PIN $pin"
