/*
 * Runs one install request as a plain no-argument function, so it can be handed to anything that
 * accepts a () -> Unit. On each call it first adds resource flags to the metadata. It then either
 * builds, validates and submits a single application request and triggers the command processor,
 * or passes the whole list with the force and background flags to the batch install of the wrapped
 * InstallCommand.
 */
package app.install3

class InstallTask(
    private val installer: InstallCommand,
    private val params: InstallCommand2.Params,
    private val force: Boolean,
    private val background: Boolean
) : () -> Unit {
    override fun invoke() {
        installer.logger?.d("install(${params.data}, ${params.callback})")
        val data = params.data
        val metadata = installer.addResourceFlags(params.context, params.metadata)
        // A single package is installed directly, several go through the batch install
        if (data.size <= 1) {
            // An empty data list gives an empty packageId here, so it still goes through
            // createApplication and validation rather than the batch path.
            val packageId = data.singleOrNull().orEmpty()
            val request = installer.requestDataHelper.createApplication(
                packageId,
                metadata,
                params.context
            )
            if (installer.validateRequest(
                    force,
                    background,
                    request,
                    metadata,
                    packageId,
                    params.callback
                )
            ) {
                // Reached only when validateRequest returned true; the !! throws
                // NullPointerException if createApplication still produced null.
                val requestParam = installer.requestDataHelper.toJson(request!!)
                val responseHandler =
                    InstallCommand.ResponseHandler(params.callback, requestParam, metadata)
                installer.installApplication(
                    requestParam,
                    params.callback,
                    metadata,
                    params.action,
                    responseHandler
                )
                // Called after installApplication, so the request is already handed over when
                // processing starts; the batch branch makes no such call here.
                installer.apiCommandProcessor.process()
            }
        } else {
            installer.installApplications(
                data,
                metadata,
                params,
                force,
                background
            )
        }
    }
}
