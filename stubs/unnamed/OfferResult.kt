/*
 * Part of the media SDK stand-in: the two outcomes of the engine's processOffer.
 */
package unnamed

class OfferError(@JvmField val value: Any?)

class OfferSuccess(@JvmField val value: Any?)
