/*
 * Maps a domain name to a ticket API URL and token, and keeps one shared instance that getInstance
 * rebuilds when a different domain is requested. configure recognizes five domains and stores each
 * one's canonical name, URL and token. Null or unknown domains go to useDefaults. Four recognized
 * domains share one URL and token, and the fifth shares them with the defaults.
 */
package app.util;

import java.util.Locale;

public class ZendeskConfig {

    /**
     * Set only by configure or useDefaults, so all three values always come from the same branch.
     */
    private String domain;
    private String apiUrl;
    private String apiToken;

    private static ZendeskConfig instance;

    /**
     * Replaces the shared instance whenever the domain differs, ignoring case, or is null; an
     * instance once handed out never changes, so its URL and token always belong together.
     */
    public static synchronized ZendeskConfig getInstance(String domain) {

        // A null domain rebuilds on every call and yields the defaults. An unrecognized name also
        // rebuilds on every call, because the stored domain is the default one rather than the
        // requested name.
        if (instance == null || domain == null || !domain.equalsIgnoreCase(instance.getDomain())) {
            instance = new ZendeskConfig(domain);
        }

        return instance;
    }

    private ZendeskConfig(String domain) {
        configure(domain);
    }

    private void configure(String domain) {
            if(domain != null) {
                // Matching ignores case, as getInstance's comparison does.
                switch (domain.toLowerCase(Locale.ROOT)) {
                    case"env-a.example":
                        this.domain = "env-a.example";
                        this.apiUrl = "https://support-a.example/api/v2/tickets.json";
                        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_A";
                        // Each case returns at once, so no case falls through into the next.
                        return;
                    case"env-b.example":
                        this.domain = "env-b.example";
                        this.apiUrl = "https://support-a.example/api/v2/tickets.json";
                        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_A";
                        return;
                    case "env-c.example":
                        this.domain = "env-c.example";
                        this.apiUrl = "https://support-a.example/api/v2/tickets.json";
                        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_A";
                        return;
                    case "env-d.example":
                        this.domain = "env-d.example";
                        this.apiUrl = "https://support-a.example/api/v2/tickets.json";
                        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_A";
                        return;
                    case "env-e.example":
                        this.domain = "env-e.example";
                        this.apiUrl = "https://support.example/api/v2/tickets.json";
                        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_B";
                        return;
                    // Unrecognized names get the defaults, and getDomain then reports the default
                    // domain instead of the requested one.
                    default:
                        useDefaults();
                        return;
                }
            } else
                useDefaults();
    }

    /**
     * The default domain has no case in the switch, so requesting it also ends here; because the
     * stored name then matches the request, later calls reuse the instance.
     */
    private void useDefaults() {

        this.domain = "env-main.example";
        this.apiUrl = "https://support.example/api/v2/tickets.json";
        this.apiToken = "agent@helpdesk.example/token:ZENDESK_API_TOKEN_B";
    }

    public String getDomain() {
        return domain;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getApiToken() {
        return apiToken;
    }
}
