// Stand-in for FML's loader: holds the list of mod files found on the class path.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private static final FMLLoader CURRENT = new FMLLoader();
    private LoadingModList list;

    public static FMLLoader getCurrent() {
        return CURRENT;
    }

    public synchronized LoadingModList getLoadingModList() {
        if (list == null) list = LoadingModList.scan(FMLLoader.class.getClassLoader());
        return list;
    }
}
