/*
 * An empty session type, compared only by identity.
 */
package session

class Session
