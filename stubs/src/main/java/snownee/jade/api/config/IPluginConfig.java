// Stand-in for Jade's API: the player's plugin settings (none are read by the mod).
package snownee.jade.api.config;

public interface IPluginConfig {
}
