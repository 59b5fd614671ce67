#!/usr/bin/env bash
# Test set-up: a self-signed certificate for the code's HTTPS host names, served by the stand-in
# server on loopback, a trust store that holds it, and a hosts file that maps the names to 127.0.0.1.
set -euo pipefail
out=$1 hosts=(config.adsdk.example logging.example ad.adsdk.example)
mkdir -p "$out"
[ -f "$out/standin.p12" ] && exit 0
san=$(printf 'dns:%s,' "${hosts[@]}")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=${san%,}" -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
printf '127.0.0.1 %s\n' "${hosts[@]}" > "$out/hosts"
