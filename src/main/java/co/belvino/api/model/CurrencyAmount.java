package co.belvino.api.model;

/**
 * Field type of its owner's compressed JSON; the owner uses no member of it.
 */
public class CurrencyAmount {
}
