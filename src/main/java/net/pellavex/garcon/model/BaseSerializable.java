/*
 * Empty abstract base that makes every subclass implement java.io.Serializable. Serializing a
 * subclass succeeds only if each non-transient field's type is serializable as well.
 */
package net.pellavex.garcon.model;

import java.io.Serializable;

public abstract class BaseSerializable implements Serializable {


}
