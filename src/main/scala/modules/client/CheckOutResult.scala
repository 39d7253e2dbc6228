/*
 * Sealed outcome type returned by RealmService.checkOut.
 */
package modules.client

trait CheckOutResult
