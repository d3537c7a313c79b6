/*
 * Picks a GitInterface by URL scheme: http or https URLs get HttpGitProtocol, and any other URL
 * gets null.
 */
package info.lanrinix.pass.git;

import info.lanrinix.pass.settings.SettingsManager;

public class GitInterfaceFactory {
    public static GitInterface factory(SettingsManager.Git remote) {
        if (remote.GetUrl().startsWith("http://") || remote.GetUrl().startsWith("https://")) {
            return new HttpGitProtocol(remote);
        }

        return null;
    }
}
