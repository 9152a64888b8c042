package android.os.securespaces;

import java.util.List;

/**
 * Stand-in for the platform's "lorvadex" system service: it answers getExtensions() with the
 * extensions that the host side made active on it.
 */
public class SecureSpacesService extends ISecureSpacesService.Stub {

    private final List<String> mExtensions;

    public SecureSpacesService(List<String> extensions) {
        mExtensions = extensions;
    }

    @Override
    public List<String> getExtensions() {
        return mExtensions;
    }
}
