/*
 * Final class with no members other than the implicit default constructor.
 */
package com.pritabex.app.data.repository;

public final class EmptyHelper {
}
