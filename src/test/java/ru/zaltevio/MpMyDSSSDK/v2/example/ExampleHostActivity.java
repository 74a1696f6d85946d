/*
 * A host activity that runs the whole example chain from onCreate: start the test server,
 * initialize the SDK, register a user, store it, then list its operations. Each step is started
 * from the previous step's success callback. Every error, like the final listing, goes through
 * finish, which prints the text, closes the server and sets result. A caller can poll result to
 * learn the outcome once it becomes non-null.
 */
package ru.zaltevio.MpMyDSSSDK.v2.example;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import dssserver.DssServer;
import ru.zaltevio.MpMyDSSSDK.v2.Appearance;
import ru.zaltevio.MpMyDSSSDK.v2.DSSOperation;
import ru.zaltevio.MpMyDSSSDK.v2.DSSOperationsManager;
import ru.zaltevio.MpMyDSSSDK.v2.DSSUser;
import ru.zaltevio.MpMyDSSSDK.v2.DSSUsersManagerNonQual;
import ru.zaltevio.MpMyDSSSDK.v2.MyDss;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * The README example: a host app that starts the stand-in server, initializes the SDK, registers
 * and stores a user, lists its operations and prints what came back. Its result is "done: ..." or
 * "error ...".
 */
public class ExampleHostActivity extends Activity {

    /**
     * Written from SDK callbacks and read by the caller, hence volatile. It stays null until
     * finish runs.
     */
    public volatile String result;
    private DssServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the server cannot start, finish records the error and onCreate returns before
            // initialize.
            server = DssServer.start();
        } catch (Exception exception) {
            finish("error starting the server: " + exception);
            return;
        }
        System.out.println("Stand-in server at " + server.baseUrl());
        // The Development root makes the SDK open its warnings screen; success comes after it.
        MyDss.initialize(true, this, MyDss.RootCertificateType.Development, 15,
                new MyDss.InitializationCallback() {
                    @Override public void onAppearanceReady(@NonNull Appearance appearance) {
                        System.out.println("Appearance ready");
                    }

                    @Override public void success() {
                        System.out.println("SDK initialized");
                        // Registration waits for success, since the SDK must be initialized first.
                        register();
                    }

                    @Override public void error(@NonNull DSSError error) {
                        finish("error initializing: " + error.getType() + " " + error.getMessage());
                    }
                });
    }

    private void register() {
        // The user is registered against the test server's base URL, with the device name shown.
        DSSUsersManagerNonQual.createDSSUser(null, "example", server.baseUrl(), "Example device", null,
                new UserCallback("registering") {
                    @Override public void success(@NonNull DSSUser user) {
                        System.out.println("Registered user " + user.getDSSUserId() + ", key " + user.getMyDSSKeyID());
                        // Storing runs only after registration succeeds and works on the user
                        // returned from it.
                        DSSUsersManagerNonQual.store(user, "Example user", "Example-password-1",
                                new UserCallback("storing") {
                                    @Override public void success(@NonNull DSSUser stored) {
                                        System.out.println("Stored user " + stored.getName());
                                        listOperations(stored);
                                    }
                                });
                    }
                });
    }

    private void listOperations(DSSUser user) {
        DSSOperationsManager.getOperationsList(user, null, null, new DSSOperationsNetworkCallback() {
            @Override public void success(@NonNull DSSOperation[] operations) {
                for (DSSOperation operation : operations) {
                    System.out.println("Operation " + operation.getOperationId());
                }
                // With no operations this gives "done: user <id> has 0 operation(s)".
                finish("done: user " + user.getDSSUserId() + " has " + operations.length + " operation(s)");
            }

            @Override public void error(@NonNull DSSNetworkError error) {
                finish("error listing operations: " + error.getType() + " " + error.getMessage());
            }
        });
    }

    private void finish(String text) {
        System.out.println(text);
        // The server is null when starting it failed, so there is nothing to close then.
        if (server != null) {
            try {
                server.close();
            } catch (Exception ignored) {
                // The server is closed with the process anyway.
            }
        }
        // Set last, so a caller that sees a result knows the server has already been closed.
        result = text;
    }

    /**
     * Shared by the register and store steps: both error overloads end the chain with the step's
     * name, so subclasses supply only success.
     */
    private abstract class UserCallback implements DSSUserCallback {
        private final String step;

        UserCallback(String step) {
            this.step = step;
        }

        @Override public void error(@NonNull DSSError error) {
            finish("error " + step + ": " + error.getType() + " " + error.getMessage());
        }

        @Override public void error(@NonNull DSSNetworkError error) {
            finish("error " + step + ": " + error.getType() + " " + error.getMessage());
        }
    }
}
