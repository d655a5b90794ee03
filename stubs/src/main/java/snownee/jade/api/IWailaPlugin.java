// Stand-in for Jade's API: a Jade plugin; Jade hands it its common and client registrations.
package snownee.jade.api;

public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
