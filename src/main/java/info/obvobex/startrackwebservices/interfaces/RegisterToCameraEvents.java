package info.obvobex.startrackwebservices.interfaces;

/**
 * Implemented by the map owner, which forwards each camera change to the registered clients.
 */
public interface RegisterToCameraEvents {

	public void register(ClientToRegister client);

	public void unregister(ClientToRegister client);
}
