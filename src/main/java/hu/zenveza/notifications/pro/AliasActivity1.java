package hu.zenveza.notifications.pro;

// starts a full reading, like FullscreenActivity, under its own name
public class AliasActivity1 extends FullscreenActivity {
}
