// Stand-in for the interface of the platform's "lorvadex" system service, which the platform
// provides at run time: only the call that LorvaDexExtensions makes.
package android.os.securespaces;

interface ISecureSpacesService {
    List<String> getExtensions();
}
