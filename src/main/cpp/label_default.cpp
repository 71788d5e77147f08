// Placeholder label localization; a strong definition elsewhere replaces it.
#include "model.h"

__attribute__((weak)) std::string localizeLabel(const Label& l, const std::string&) {
    return l.label.empty() ? "other" : l.label;
}
