package com.velratro.gui;

/** Profile list operations shown by the profiles page. */
public interface PreviewProfiles {
    int profileCount();
    int selectedProfile();
    String profileName(int index);
    void selectProfile(int index);
    void createProfile();
    void deleteProfile(int index);
    void renameProfile(int index, String name);
}
