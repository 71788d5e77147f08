/*
 * Event payload classes: one carries the identifier of an updated source container, and the other
 * two carry no data and serve only as signals.
 */
package com.quasavo.sacontacts.common.events;

public class Events {

    public static class SourceContainerUpdatedEvent {

        private final String containerIdentifier;

        public SourceContainerUpdatedEvent(String containerIdentifier) {
            this.containerIdentifier = containerIdentifier;
        }

        public String getContainerIdentifier() {
            return containerIdentifier;
        }
    }

    public static class PhoneContactsCopyShowEvent {}

    public static class ContactSourcesUpdateEvent {}
}
