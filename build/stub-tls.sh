#!/bin/bash
# Makes the stand-in server's self-signed key store and the trust store the app's JVM is given (not committed).
# Usage: bash build/stub-tls.sh DIR
set -e
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit \
  -alias stub -dname CN=api.example -validity 3650 \
  -ext SAN=dns:api.example,dns:api.backend.example,dns:cdn.example,dns:assets.example,dns:localhost,ip:127.0.0.1
keytool -exportcert -keystore "$dir/server.p12" -storepass changeit -alias stub -file "$dir/stub.cer"
keytool -importcert -noprompt -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit -alias stub -file "$dir/stub.cer"
