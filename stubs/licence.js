// Stand-in for the backend's licence heartbeat: it refuses every key. The app sends PATCH as POST.
module.exports = (req, res, next) => {
  req.method = req.get('X-HTTP-Method-Override') || req.method
  if (req.path !== '/heartbeat') return next()
  res.json({ allowed: false, message: `Licence ${req.body.licenseKey} refused for ${req.body.terminalName}` })
}
