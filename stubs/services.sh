#!/usr/bin/env bash
# The outside servers a run meets, all on this machine's loopback: the MQTT broker (Debian's
# mosquitto, TLS on 8883 and plain on 1883), STUN (Debian's coturn on 19302) and the stand-in HTTPS
# server (stubs/server: a CONNECT proxy on 18080 that ends TLS on 18443). They use the run's own test
# CA, made here with openssl. Usage: bash stubs/services.sh start|stop (both idempotent).
# Everything lives in target/services/: certificates, the JVM's trust store and hosts file,
# jvm.options (what a phone's JVM needs to reach these), pids and logs.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/services
proxy_port=18080
https_port=18443
pass=changeit
mkdir -p "$dir"

running() { [ -f "$dir/$1.pid" ] && kill -0 "$(cat "$dir/$1.pid")" 2>/dev/null; }

# Waits until a TCP port on loopback answers.
wait_port() {
  for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "services: nothing answers on port $1 (see $dir/*.log)" >&2
  return 1
}

# Runs a daemon detached from the caller (its output goes to its log, not to the caller's pipes),
# unless it runs already; a port that another program holds is an error.
launch() {
  local name=$1 port=$2
  shift 2
  running "$name" && return 0
  if [ "$port" != - ] && (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "services: port $port is in use (another run's services? stop them with its stubs/services.sh stop)" >&2
    exit 1
  fi
  setsid "$@" >"$dir/$name.log" 2>&1 </dev/null &
  echo $! >"$dir/$name.pid"
}

certificates() {
  [ -f "$dir/truststore.p12" ] && return 0
  # Every host the code calls over HTTPS (the licence host is RetrofitClient's).
  local licence hosts san=""
  licence=$(sed -n 's|.*BASE_URL = "https://\([^/"]*\).*|\1|p' src/main/java/com/mivelor/retrofit/RetrofitClient.java)
  hosts="www.googleapis.com oauth2.googleapis.com accounts.google.com $licence gmail.googleapis.com
    fcm.googleapis.com api.dropboxapi.com content.dropboxapi.com localhost"
  for h in $hosts; do san="${san}DNS:$h,"; done
  echo "$licence" >"$dir/licence-host"
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=Run test CA" \
    -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign \
    -keyout "$dir/ca.key" -out "$dir/ca.pem" 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=localhost" \
    -keyout "$dir/server.key" -out "$dir/server.csr" 2>/dev/null
  printf 'subjectAltName=%sIP:127.0.0.1\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "$san" >"$dir/server.ext"
  openssl x509 -req -in "$dir/server.csr" -CA "$dir/ca.pem" -CAkey "$dir/ca.key" -CAcreateserial -days 30 \
    -extfile "$dir/server.ext" -out "$dir/server.pem" 2>/dev/null
  chmod 644 "$dir/server.key"   # mosquitto reads it after dropping root
  openssl pkcs12 -export -in "$dir/server.pem" -inkey "$dir/server.key" -certfile "$dir/ca.pem" \
    -name server -passout "pass:$pass" -out "$dir/server.p12"
  rm -f "$dir/truststore.tmp"
  keytool -importcert -noprompt -alias run-ca -file "$dir/ca.pem" -storetype PKCS12 \
    -keystore "$dir/truststore.tmp" -storepass "$pass" >/dev/null 2>&1
  mv "$dir/truststore.tmp" "$dir/truststore.p12"
}

start() {
  certificates
  # written whole (a phone may be reading them)
  echo "127.0.0.1 localhost stun.l.google.com" >"$dir/hosts.tmp"
  mv "$dir/hosts.tmp" "$dir/hosts"
  echo "-Djavax.net.ssl.trustStore=$dir/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass" \
    "-Djavax.net.ssl.trustStoreType=PKCS12 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$proxy_port" \
    "-Djdk.net.hosts.file=$dir/hosts" >"$dir/jvm.options.tmp"
  mv "$dir/jvm.options.tmp" "$dir/jvm.options"
  cat >"$dir/mosquitto.conf" <<EOF
per_listener_settings false
allow_anonymous true
persistence false
listener 1883 127.0.0.1
listener 8883 127.0.0.1
cafile $dir/ca.pem
certfile $dir/server.pem
keyfile $dir/server.key
EOF
  launch mosquitto 1883 mosquitto -c "$dir/mosquitto.conf"
  launch stun - turnserver -n --stun-only --listening-ip 127.0.0.1 --listening-port 19302 \
    --no-tls --no-dtls --no-tcp --no-cli --log-file stdout --pidfile "$dir/stun.ownpid" --userdb "$dir/turndb"
  if ! running server; then
    [ -f target/test-classes/com/mivelor/server/StandInServer.class ] \
      || { echo "services: compile the stand-in server first (mvn test-compile)" >&2; exit 1; }
    launch server "$proxy_port" java -cp target/test-classes com.mivelor.server.StandInServer \
      "$proxy_port" "$https_port" "$dir/server.p12" "$pass" "$(cat "$dir/licence-host")"
  fi
  wait_port 8883
  wait_port "$proxy_port"
}

stop() {
  for name in server stun mosquitto; do
    if running "$name"; then kill "$(cat "$dir/$name.pid")"; fi
    rm -f "$dir/$name.pid"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
