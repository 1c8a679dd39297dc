#!/bin/bash
# Starts the stand-in backend for the app's Parse server: PostgreSQL (when it is not running), its
# role and database (when missing), Parse Server (server.js) in the background on 127.0.0.1, and
# the seed data (seed.js) for classes that are still empty. Run again, it finds the running server
# and only seeds what is empty. Stop it with: kill "$(cat stubs/server/server.pid)"
set -e
cd "$(dirname "$0")"

export PARSE_PORT=1337
export PARSE_BASE_URL="http://127.0.0.1:$PARSE_PORT"
export PARSE_APP_ID=hundred_in_1
export PARSE_CLIENT_KEY=hundred_in_1_client_key
export PARSE_MASTER_KEY=hundred_in_1_master_key
PG_VERSION=15
DB_NAME=hundred_in_1
DB_USER=hundred_in_1
DB_PASSWORD=hundred_in_1_password
export DATABASE_URI="postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB_NAME"

answers() {
  curl -sf -o /dev/null "$PARSE_BASE_URL/parse/health"
}

sql() {
  runuser -u postgres -- psql -X -q -tA -v ON_ERROR_STOP=1 \
    -v user="$DB_USER" -v password="$DB_PASSWORD" -v db="$DB_NAME"
}

if ! answers; then
  if ! pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main status > /dev/null; then
    pg_ctlcluster --skip-systemctl-redirect "$PG_VERSION" main start
  fi
  if [ -z "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'user'" | sql)" ]; then
    echo "CREATE ROLE :\"user\" LOGIN PASSWORD :'password'" | sql
  fi
  if [ -z "$(echo "SELECT 1 FROM pg_database WHERE datname = :'db'" | sql)" ]; then
    echo "CREATE DATABASE :\"db\" OWNER :\"user\"" | sql
  fi
  [ -d node_modules ] || npm ci --no-audit --no-fund
  nohup node server.js > server.log 2>&1 < /dev/null &
  echo $! > server.pid
  for _ in $(seq 60); do
    answers && break
    sleep 1
  done
  if ! answers; then
    echo "Parse Server did not answer on $PARSE_BASE_URL; see stubs/server/server.log" >&2
    exit 1
  fi
fi
node seed.js
echo "Parse Server runs on $PARSE_BASE_URL/parse (pid $(cat server.pid))"
