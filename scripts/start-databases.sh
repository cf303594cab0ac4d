#!/usr/bin/env bash
# Starts the database servers that the tests and the example use, installing ClickHouse when it is
# missing, and waits until PostgreSQL, MariaDB and ClickHouse all answer on localhost.
set -e

wait_for() {
    for _ in $(seq 60); do
        if eval "$2" >/dev/null 2>&1; then echo "$1 is up"; return 0; fi
        sleep 1
    done
    echo "$1 did not start" >&2
    return 1
}

if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
fi
wait_for PostgreSQL "pg_isready -q -h 127.0.0.1 -p 5432"

if ! mysqladmin -h 127.0.0.1 -u root ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
fi
wait_for MariaDB "mysqladmin -h 127.0.0.1 -u root ping"

if [ ! -x /usr/sbin/clickhouse-server ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq clickhouse-server >/dev/null
fi
if ! curl -sf http://localhost:8123/ping >/dev/null; then
    install -d -o clickhouse -g clickhouse /var/lib/clickhouse /var/log/clickhouse-server
    setsid runuser -u clickhouse -- /usr/sbin/clickhouse-server \
        --config=/etc/clickhouse-server/config.xml >/dev/null 2>&1 < /dev/null &
fi
wait_for ClickHouse "curl -sf http://localhost:8123/ping"
