package androidx.databinding;

/**
 * The binding component type the data binding compiler would generate for this app. The app's
 * binding adapters are all static, so it has no methods.
 */
public interface DataBindingComponent {
}
