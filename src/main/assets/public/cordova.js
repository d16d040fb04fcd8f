// Cordova: aucun plugin.
