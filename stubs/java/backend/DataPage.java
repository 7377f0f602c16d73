// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// CR.data.aspx: the published app version page read with jsoup by updateApplication.
package backend;

import static backend.Backend.*;

final class DataPage {
    static Resp handle(State s, Req r) {
        if (r.query.containsKey("controlrollappversion"))
            return Resp.html("<html><head><title>Versión de la aplicación</title></head><body><div id=\"version\" actual=\"" + s.appVersion
                    + "\" vmododev=\"" + s.appVersionDev + "\">Versión vigente: " + s.appVersion + "</div></body></html>");
        if (r.query.containsKey("dowloadcrapp"))
            return Resp.html("<html><body><p>Descarga de la versión " + r.query.get("dowloadcrapp") + (r.query.get("dowloadcrapp").equals(s.appVersion)
                    ? " disponible.</p></body></html>" : " no disponible; la versión vigente es " + s.appVersion + ".</p></body></html>"));
        return null;
    }
}
