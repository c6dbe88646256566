/*
 * Empty provider class; its whole behavior is inherited from BaseProvider.
 */
package app.cytebex.assistant;

import provider.BaseProvider;

public final class AssistantUpdateProvider extends BaseProvider {
}
