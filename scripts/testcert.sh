#!/usr/bin/env bash
# Test set-up: a self-signed certificate for the code's HTTPS host names, served by the stand-in
# server on loopback, a trust store that holds it, and a hosts file that maps the names to a loopback
# address of this build directory's own (127.0.0.2-251), so that test runs in other directories don't
# share the stand-in's port.
set -euo pipefail
out=$1 hosts=(config.adsdk.example logging.example ad.adsdk.example)
mkdir -p "$out"
printf "127.0.0.$(( $(cksum <<<"$out" | cut -d' ' -f1) % 250 + 2 )) %s\n" "${hosts[@]}" > "$out/hosts"
[ -f "$out/standin.p12" ] && exit 0
san=$(printf 'dns:%s,' "${hosts[@]}")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "SAN=${san%,}" -keystore "$out/standin.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$out/standin.p12" -storepass changeit -file "$out/standin.crt"
keytool -importcert -noprompt -alias standin -file "$out/standin.crt" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit
