/*
 * Wraps a player listener; its events reach that listener's player.
 */
package render

import player.PlayerListener

class Renderer(val playerListener: PlayerListener)
