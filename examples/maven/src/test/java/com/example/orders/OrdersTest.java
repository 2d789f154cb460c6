/*
 * A test class holding only a Jackson JsonFactory, created per instance.
 */
package com.example.orders;

import com.fasterxml.jackson.core.JsonFactory;

class OrdersTest {
    private final JsonFactory json = new JsonFactory();
}
