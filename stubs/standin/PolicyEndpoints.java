package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the enrollment server's policy endpoint (policy/android/getPolicies), answered from
 * policy XML files it is given. Each file holds either a whole policy document
 * (&lt;Afaria Version= Policies= ...&gt;), sent as it is, or one policy element (Schedule, Inventory,
 * AppConfiguration). The elements are wrapped in an &lt;Afaria&gt; root whose Policies mask is
 * computed from the elements present (Schedule 1, Inventory 2). AppConfiguration is sent only to a
 * client that says it is a work-profile owner (header IsAfwDevice: 1). The files are read on every
 * request, so a test can change them between requests. Uses no class of the project.
 * On the HTTP stand-in (register) the files are the .xml files of the data folder's policies/, and
 * the reply is encrypted with the client's key, as the client's HttpResponse expects.
 */
public class PolicyEndpoints {

    public static final String PATH = "policy/android/getPolicies";

    private static final Pattern PROLOG = Pattern.compile("^\\s*(<\\?xml[^>]*\\?>)?\\s*", Pattern.DOTALL);
    private static final Pattern ROOT = Pattern.compile("<([A-Za-z_][\\w.-]*)");

    private final List<File> files;

    /**
     * @param files policy XML files; a folder stands for the .xml files in it, in name order
     */
    public PolicyEndpoints(File... files) {
        this.files = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) {
                File[] inside = f.listFiles((dir, name) -> name.endsWith(".xml"));
                if (inside != null) {
                    Arrays.sort(inside);
                    this.files.addAll(Arrays.asList(inside));
                }
            } else {
                this.files.add(f);
            }
        }
    }

    /**
     * Adds the route policy/android/getPolicies under the enrollment base to the HTTP stand-in.
     */
    public static void register(HttpStandIn s) {
        s.route(EnrollmentEndpoints.BASE + PATH, (r, srv) -> HttpStandIn.Response.ok(HttpStandIn.encrypt(
                new PolicyEndpoints(new File(srv.getDataFolder(), "policies")).getPolicies(r.headers), srv.keyFor(r))));
    }

    /**
     * The reply body (plain XML) to a getPolicies request with these headers.
     */
    public String getPolicies(Map<String, String> headers) throws IOException {
        String version = header(headers, "Version");
        boolean afw = "1".equals(header(headers, "IsAfwDevice"));
        StringBuilder elements = new StringBuilder();
        int policies = 0;
        for (File f : files) {
            String xml = PROLOG.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).replaceFirst("").trim();
            Matcher m = ROOT.matcher(xml);
            String root = m.find() ? m.group(1) : "";
            if (root.equals("Afaria"))
                return xml;
            if (root.equals("Schedule"))
                policies |= 1;
            else if (root.equals("Inventory"))
                policies |= 2;
            else if (!root.equals("AppConfiguration") || !afw)
                continue;
            elements.append(xml);
        }
        return "<Afaria Version=\"" + (version == null ? "1.0" : version) + "\" Policies=\"" + policies
                + "\" UnchangedPolicies=\"0\">" + elements + "</Afaria>";
    }

    /**
     * Header names are matched without case: some HTTP servers change their case.
     */
    private static String header(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey()))
                    return e.getValue();
            }
        }
        return null;
    }
}
