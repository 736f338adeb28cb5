# Test databases on loopback, for the JDBC tests: MariaDB on 3307 and PostgreSQL on 5433,
# data under /tmp/kodo-db. Source it (`. .ci/dbs.sh`): it installs the Debian packages if
# missing (as root), starts each server that is not up, makes the user kodo/kodo (who may
# create databases) and exports KODO_MYSQL_URL, KODO_PG_URL, KODO_DB_USER and KODO_DB_PASS.
# Safe to source again and from parallel shells (flock /tmp/kodo-db.lock).

if [ "${KODO_DB_START:-}" = 1 ]; then
    set -euo pipefail
    exec 9>/tmp/kodo-db.lock
    flock 9
    D=/tmp/kodo-db
    mkdir -p "$D" && chmod 1777 "$D"
    cd /tmp
    pgbin () { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
    need=
    command -v mariadbd >/dev/null || [ -x /usr/sbin/mariadbd ] || need="mariadb-server"
    [ -n "$(pgbin)" ] || need="$need postgresql"
    if [ -n "$need" ]; then
        made=
        if [ ! -e /usr/sbin/policy-rc.d ]; then
            printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d
            chmod +x /usr/sbin/policy-rc.d
            made=1
            trap 'rm -f /usr/sbin/policy-rc.d' EXIT
        fi
        export DEBIAN_FRONTEND=noninteractive
        apt-get update -qq
        apt-get install -y -qq $need >/dev/null
    fi
    PATH="$PATH:/usr/sbin:$(pgbin)"

    # MariaDB: table names case-insensitive, as on the other platforms
    my="--user=mysql --datadir=$D/my --lower-case-table-names=1"
    if ! mariadb-admin --socket="$D/my.sock" ping >/dev/null 2>&1; then
        if [ ! -d "$D/my/mysql" ]; then
            mariadb-install-db $my --auth-root-authentication-method=socket \
                --skip-test-db >"$D/my-install.log" 2>&1
        fi
        setsid mariadbd $my --bind-address=127.0.0.1 --port=3307 \
            --socket="$D/my.sock" --pid-file="$D/my.pid" --skip-name-resolve \
            --skip-log-bin --log-error="$D/my.err" </dev/null >/dev/null 2>&1 9>&- &
        for i in $(seq 1 60); do
            mariadb-admin --socket="$D/my.sock" ping >/dev/null 2>&1 && break
            sleep 1
        done
    fi
    mariadb --socket="$D/my.sock" -uroot -e "CREATE USER IF NOT EXISTS 'kodo'@'%' \
        IDENTIFIED BY 'kodo'; GRANT ALL PRIVILEGES ON *.* TO 'kodo'@'%';"

    # PostgreSQL
    if ! pg_isready -q -h 127.0.0.1 -p 5433; then
        if [ ! -f "$D/pg/PG_VERSION" ]; then
            mkdir -p "$D/pg" && chown postgres: "$D/pg" && chmod 700 "$D/pg"
            runuser -u postgres -- initdb -D "$D/pg" -E UTF8 --no-locale \
                --auth-local=trust --auth-host=scram-sha-256 >"$D/pg-init.log"
        fi
        runuser -u postgres -- pg_ctl -D "$D/pg" -l "$D/pg.log" -w -t 60 \
            -o "-p 5433 -k $D -c listen_addresses=127.0.0.1" start >/dev/null 9>&-
    fi
    runuser -u postgres -- psql -q -h "$D" -p 5433 -d postgres -c "DO 'BEGIN \
        IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = ''kodo'') THEN \
        CREATE ROLE kodo LOGIN CREATEDB PASSWORD ''kodo''; END IF; END'"
    exit 0
fi

if KODO_DB_START=1 bash "${BASH_SOURCE[0]}"; then
    export KODO_MYSQL_URL=jdbc:mysql://127.0.0.1:3307/
    export KODO_PG_URL=jdbc:postgresql://127.0.0.1:5433/
    export KODO_DB_USER=kodo KODO_DB_PASS=kodo
else
    echo "dbs.sh: the test databases did not start (see /tmp/kodo-db/*.log, *.err)" >&2
    false
fi
