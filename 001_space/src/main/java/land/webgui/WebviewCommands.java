/*
 * Registers the /webview command tree with Brigadier and turns each subcommand into calls on
 * WebviewAssets, WebviewNetworking and EntityBindingStore. Each handler answers through say, which
 * returns 1, or fail, which sends an error and returns 0. open and close act on the source's
 * player. The CommandSyntaxException their player lookup may throw goes on up to Brigadier.
 */
package land.webgui;

import java.io.IOException;
import java.util.UUID;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import land.webgui.server.WebviewAssets;
import land.webgui.server.WebviewServerConfig;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * {@code /webview open <page>}, {@code /webview close}; for operators {@code /webview reload},
 * {@code /webview bind <entity uuid> <page>} and {@code /webview unbind <entity uuid>}. A page is
 * a URL or the name of a page the server serves ({@link WebviewAssets}).
 */
public final class WebviewCommands {

    private WebviewCommands() {}

    public static void register() {
        // reload, bind and unbind are shown only to sources that pass method_9259(2). greedyString
        // takes the rest of the line, so a page may contain spaces. word stops at the first space,
        // and a UUID's hex digits and hyphens fit in one word.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("webview")
                        .then(class_2170.method_9247("open")
                                .then(class_2170.method_9244("page", StringArgumentType.greedyString())
                                        .executes(WebviewCommands::open)))
                        .then(class_2170.method_9247("close").executes(WebviewCommands::close))
                        .then(class_2170.method_9247("reload")
                                .requires(source -> source.method_9259(2))
                                .executes(WebviewCommands::reload))
                        .then(class_2170.method_9247("bind")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9244("entity", StringArgumentType.word())
                                        .then(class_2170.method_9244("page", StringArgumentType.greedyString())
                                                .executes(WebviewCommands::bind))))
                        .then(class_2170.method_9247("unbind")
                                .requires(source -> source.method_9259(2))
                                .then(class_2170.method_9244("entity", StringArgumentType.word())
                                        .executes(WebviewCommands::unbind)))));
    }

    private static int open(CommandContext<class_2168> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        String page = StringArgumentType.getString(context, "page");
        // A target with a scheme comes back unchanged. A loaded page name such as "shop" becomes a
        // data: URL. Anything else gives null.
        String url = WebviewAssets.resolve(page);
        if (url == null) return fail(context, "No page named " + page);
        WebviewNetworking.open(context.getSource().method_9207(), url);
        // The reply names what was typed, not the resolved URL, which for a page is a long base64
        // string.
        return say(context, "Opened " + page);
    }

    private static int close(CommandContext<class_2168> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // False means the server has no record of the player viewing a page, so no Close is sent.
        if (!WebviewNetworking.close(context.getSource().method_9207())) return fail(context, "No page is open");
        return say(context, "Closed the page");
    }

    private static int reload(CommandContext<class_2168> context) {
        WebviewServerConfig.load();
        EntityBindingStore.load();
        WebviewAssets.reload();
        // Each store re-reads its own file, and the counts report only what loaded. A missing
        // pages folder gives 0 pages.
        return say(context, "Reloaded " + WebviewAssets.count() + " pages and " + EntityBindingStore.count() + " bindings");
    }

    private static int bind(CommandContext<class_2168> context) {
        UUID entity = uuid(context);
        // uuid has already sent the error, so 0 is returned without a second message.
        if (entity == null) return 0;
        // The page is stored as typed and resolved again at each use. A page added by a later
        // reload therefore works, and one that was removed answers "No page named" when the entity
        // is used.
        String page = StringArgumentType.getString(context, "page");
        try {
            EntityBindingStore.bind(entity, page);
        } catch (IOException e) {
            return fail(context, "Could not save the binding: " + e.getMessage());
        }
        return say(context, "Bound " + entity + " to " + page);
    }

    private static int unbind(CommandContext<class_2168> context) {
        UUID entity = uuid(context);
        if (entity == null) return 0;
        try {
            // False means there was no binding, so nothing was saved.
            if (!EntityBindingStore.unbind(entity)) return fail(context, entity + " has no page");
        } catch (IOException e) {
            return fail(context, "Could not save the bindings: " + e.getMessage());
        }
        return say(context, "Unbound " + entity);
    }

    private static UUID uuid(CommandContext<class_2168> context) {
        // Text that is not a UUID sends the error from here and returns null, and each caller
        // checks for that null.
        String text = StringArgumentType.getString(context, "entity");
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            fail(context, "Not an entity UUID: " + text);
            return null;
        }
    }

    private static int say(CommandContext<class_2168> context, String message) {
        context.getSource().method_9226(() -> class_2561.method_43470(message), false);
        // SINGLE_SUCCESS is 1, the usual success result for a Brigadier command.
        return Command.SINGLE_SUCCESS;
    }

    private static int fail(CommandContext<class_2168> context, String message) {
        context.getSource().method_9213(class_2561.method_43470(message));
        // Returning 0 marks the command as failed.
        return 0;
    }
}
