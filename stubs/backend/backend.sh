#!/bin/bash
# A backend for runs and tests of the app: starts or stops, on 127.0.0.1 only, a private
# PostgreSQL cluster (port 55432), the parse-server with seeded lessons (port 1337) and dictd
# with the WordNet database (port 2628). Usage: backend.sh start|stop|run COMMAND...
set -u
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${BACKEND_RUN:-/tmp/learnenglish-backend}
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=55432
PGDATA=$RUN/pgdata
SOCK=$RUN/pgsock
LOGS=$RUN/logs
DICTPORT=2628

# PostgreSQL refuses to run as root: use the postgres user then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

# Waits up to $1 seconds for the command after it to succeed.
wait_for() { local n=$1; shift; while ! "$@"; do n=$((n - 1)); [ $n -le 0 ] && return 1; sleep 1; done; }

parse_ok() { timeout 3 bash -c 'exec 3<>/dev/tcp/127.0.0.1/1337; printf "GET /parse/health HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n" >&3; grep -q "\"status\":\"ok\"" <&3' 2>/dev/null; }
dict_ok() { timeout 3 bash -c "exec 3<>/dev/tcp/127.0.0.1/$DICTPORT; printf 'SHOW DB\r\nQUIT\r\n' >&3; grep -q '^wn ' <&3" 2>/dev/null; }

parse_up() { kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null || fail "parse-server exited"; parse_ok; }

stop_pid() { # pid file: TERM, then KILL after 10 s
  [ -f "$1" ] || return 0
  local pid; pid=$(cat "$1")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 10); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
    kill -9 "$pid" 2>/dev/null
  fi
  rm -f "$1"
}

fail() { echo "backend: $*" >&2; for f in "$LOGS"/*.log; do echo "== $f" >&2; tail -30 "$f" >&2; done; stop; exit 1; }

stop() {
  stop_pid "$RUN/parse.pid"
  stop_pid "$RUN/dictd.pid"
  if [ -f "$PGDATA/postmaster.pid" ]; then as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null; fi
  echo "backend stopped"
}

start() {
  stop >/dev/null
  mkdir -p "$RUN" "$LOGS" "$SOCK"
  chmod 755 "$RUN"; chmod 777 "$LOGS"
  [ "$(id -u)" = 0 ] && chown postgres "$SOCK"
  [ -d "$HERE/node_modules" ] || (cd "$HERE" && npm ci --no-audit --no-fund) || fail "npm ci failed"

  # PostgreSQL: a private cluster with trust on loopback and its own socket folder.
  if [ ! -f "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"; [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
    as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C >"$LOGS/initdb.log" 2>&1 || fail "initdb failed"
  fi
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$LOGS/postgres.log" -w -t 30 \
    -o "-p $PGPORT -k $SOCK -c listen_addresses=127.0.0.1" start >/dev/null || fail "PostgreSQL did not start"
  local psql="$PGBIN/psql -h $SOCK -p $PGPORT -U postgres -tAq"
  [ "$($psql -c "select 1 from pg_database where datname='learnenglish'")" = 1 ] ||
    $psql -c "create database learnenglish" || fail "create database failed"

  # dictd with WordNet; if some dictd already serves wn on the port, use that one.
  if dict_ok; then
    echo "backend: a DICT server already answers on 127.0.0.1:$DICTPORT; using it"
  else
    printf 'global {\n listen_to 127.0.0.1\n}\naccess {\n allow 127.0.0.1\n}\ndatabase wn {\n data /usr/share/dictd/wn.dict.dz\n index /usr/share/dictd/wn.index\n}\n' >"$RUN/dictd.conf"
    dictd --listen-to 127.0.0.1 -p $DICTPORT -c "$RUN/dictd.conf" --pid-file "$RUN/dictd.pid" -L "$LOGS/dictd.log" ||
      fail "dictd did not start"
  fi

  # parse-server, then the seed once it is healthy.
  parse_ok && fail "something already answers on 127.0.0.1:1337"
  cd "$HERE" || fail "no $HERE"
  BACKEND_RUN="$RUN" BACKEND_DB="postgres://postgres@127.0.0.1:$PGPORT/learnenglish" \
    nohup node server.js </dev/null >"$LOGS/parse.log" 2>&1 &
  echo $! >"$RUN/parse.pid"
  wait_for 60 parse_up || fail "parse-server did not answer /parse/health"
  wait_for 20 dict_ok || fail "dictd did not answer"
  node seed.js >>"$LOGS/seed.log" 2>&1 || fail "seeding failed"
  tail -1 "$LOGS/seed.log"
  echo "backend up: parse http://127.0.0.1:1337/parse, audio http://127.0.0.1:1337/audio/, dict 127.0.0.1:$DICTPORT, postgres 127.0.0.1:$PGPORT"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  # run COMMAND...: start, run the command, stop; exits with the command's status.
  run) shift; dir=$PWD; start || exit 1; cd "$dir" && "$@"; rc=$?; stop; exit $rc ;;
  *) echo "usage: $0 start|stop|run COMMAND..." >&2; exit 2 ;;
esac
