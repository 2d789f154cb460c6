/*
 * Holds an R2DBC H2 connection factory given at construction and returns it wrapped in a Mono that
 * emits that same factory to each subscriber.
 */
package com.example.orders;

import io.r2dbc.h2.H2ConnectionFactory;
import reactor.core.publisher.Mono;

public class Orders {
    private final H2ConnectionFactory database;

    public Orders(H2ConnectionFactory database) {
        this.database = database;
    }

    public Mono<H2ConnectionFactory> database() {
        return Mono.just(database);
    }
}
